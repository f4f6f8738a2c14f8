/*
 * Holds the engine's four unchecked exception types. Server.api catches exactly these and answers
 * HTTP 400 with their message, while any other exception becomes a logged 500. Http throws
 * RiskControl whenever it starts its cool-down.
 */
package com.zenvilin.engine;

/**
 * 引擎的异常类型，都是非受检异常，消息直接展示给用户。
 * RiskControl 不是 BiliError：调用方要能单独捕获风控。
 */
public final class Errors {
    private Errors() {}

    /** 视频、图文、动态或专栏不存在。 */
    public static class NotFound extends RuntimeException {
        public NotFound(String message) { super(message); }
    }

    /** 接口返回错误码或不可用的数据。 */
    public static class BiliError extends RuntimeException {
        public BiliError(String message) { super(message); }
    }

    /** 站点的风控回复（请求过于频繁、被拦截）。 */
    public static class RiskControl extends RuntimeException {
        public RiskControl(String message) { super(message); }
    }

    /** 输入或回复无法解析。 */
    public static class ParseError extends RuntimeException {
        public ParseError(String message) { super(message); }
    }
}
