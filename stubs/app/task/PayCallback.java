// STAND-IN for the pay library's callback interface (app.task, not rebuilt here); GameMenu implements it.
package app.task;

public interface PayCallback {
	void updateProgress(int code, int value, int total);

	void showMessage(int code, String text);

	void showStatus(int code, String text, int flag);
}
