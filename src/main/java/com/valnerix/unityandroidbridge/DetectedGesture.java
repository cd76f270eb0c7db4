/*
 * Mutable record of one recognized gesture: id, confidence, name, box center and area.
 */
package com.valnerix.unityandroidbridge;

public class DetectedGesture {
    public String Id;
    public float Confidence = 0.0f;
    public String Name = "";
    public float[] Position = new float[2];
    public float Size = 0.0f;

    public DetectedGesture() {}
}
