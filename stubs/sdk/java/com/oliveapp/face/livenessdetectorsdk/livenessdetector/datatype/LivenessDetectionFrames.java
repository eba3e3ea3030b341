// Stand-in for the oliveapp liveness SDK (LivenessDetectionFrames); this is not that SDK's code.
package com.oliveapp.face.livenessdetectorsdk.livenessdetector.datatype;

/**
 * The captured face data: the JPEG bytes of the frame sent for verification.
 */
public class LivenessDetectionFrames {

    public byte[] verificationData;
}
