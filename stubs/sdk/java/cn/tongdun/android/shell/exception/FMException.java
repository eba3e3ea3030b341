// Stand-in for the Tongdun device-fingerprint SDK (FMException); this is not that SDK's code.
package cn.tongdun.android.shell.exception;

public class FMException extends Exception {

    public FMException(String message) {
        super(message);
    }
}
