package com.galvivo.impl.promotion;

/**
 * Requests to the promotion server and their answers.
 */
public class PromotionNetwork {

    /**
     * Answer of the promotion init request: what the promotion dialog shows. It travels to
     * HiveInternalActivity as text and is built again from it.
     */
    public static class ResponseInit {

        public ResponseInit(String content) {
        }
    }
}
