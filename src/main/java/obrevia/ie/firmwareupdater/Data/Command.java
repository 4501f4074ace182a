/*
 * Holds one request string and the two replies that mark its success or error. All three start as
 * empty strings, so the getters return null only after a setter has been given null.
 */
package obrevia.ie.firmwareupdater.Data;

/**
 * One framed request and the replies expected for it.
 */
public class Command {

    private String request = "";
    private String successResponse = "";
    private String errorResponse = "";

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getSuccessResponse() {
        return successResponse;
    }

    public void setSuccessResponse(String successResponse) {
        this.successResponse = successResponse;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
    }
}
