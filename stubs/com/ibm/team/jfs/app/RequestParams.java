// Stand-in for the team server's API: request parameter helpers.
package com.ibm.team.jfs.app;

import org.apache.http.params.HttpParams;

/**
 * Helpers for the parameters of an HTTP request.
 */
public final class RequestParams {

    /** The parameter holding the application's context path, e.g. "/ccm". */
    public static final String CONTEXT_PATH = "jfs.app.contextPath";

    private RequestParams() {
    }

    /**
     * @return the context path of the request, or "" when it has none
     */
    public static String getContextPath(HttpParams params) {
        Object value = params == null ? null : params.getParameter(CONTEXT_PATH);
        return value == null ? "" : value.toString();
    }
}
