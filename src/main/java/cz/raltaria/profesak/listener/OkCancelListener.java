/*
 * Callback pair reporting a Result when the user confirms or cancels.
 */
package cz.raltaria.profesak.listener;

public interface OkCancelListener {

    void onOK(Result result);

    void onCancel(Result result);
}
