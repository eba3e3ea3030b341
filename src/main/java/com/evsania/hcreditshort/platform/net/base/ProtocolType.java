package com.evsania.hcreditshort.platform.net.base;

/**
 * Types shared by the network tasks.
 */
public class ProtocolType {

    /** The stages reported to a ResponseListener. */
    public enum ResponseEvent {
        START, PROGRESS, SUCCESS, ERROR, CANCEL;

        /** True for the stages after which no other event follows. */
        public static boolean isFinish(ResponseEvent event) {
            return event == SUCCESS || event == ERROR || event == CANCEL;
        }
    }
}
