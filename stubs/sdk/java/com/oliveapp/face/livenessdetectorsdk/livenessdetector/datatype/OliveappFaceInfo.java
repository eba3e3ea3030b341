// Stand-in for the oliveapp liveness SDK (OliveappFaceInfo); this is not that SDK's code.
package com.oliveapp.face.livenessdetectorsdk.livenessdetector.datatype;

/**
 * Face details of a detection; the app reads none of them.
 */
public class OliveappFaceInfo {
}
