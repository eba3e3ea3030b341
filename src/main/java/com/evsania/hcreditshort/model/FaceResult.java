/*
 * Serializable pair of a success flag and a byte array; the constructor keeps the array reference
 * it is given.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 活体检测结果
 */
public class FaceResult implements Serializable {

    public boolean success;
    public byte[] data;

    public FaceResult(boolean success, byte[] data) {
        this.success = success;
        this.data = data;
    }
}
