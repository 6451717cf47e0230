package cz.raltaria.profesak.listener;

/**
 * Outcome of an asynchronous operation: a code (0 means success), a message and optional data.
 */
public class Result {

    private Integer code;
    private String message;
    private Object data;

    public Result(Integer code, String message) {
        this(code, message, null);
    }

    public Result(Integer code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
