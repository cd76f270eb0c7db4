package com.dralafen.fingoservice;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetGuardHelper {
    // The assets' password is one of the SDK's hidden strings and is not in these sources.
    private static final String ASSET_PASSWORD = "";

    /**
     * Opens an encrypted asset; reading the stream decrypts it.
     */
    public static InputStream openGuardAsset(AssetManager assetManager, String assetName) throws IOException {
        return new AESInputStream(ASSET_PASSWORD, assetManager.open(assetName));
    }
}
