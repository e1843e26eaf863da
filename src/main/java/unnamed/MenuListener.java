/*
 * Callbacks a menu reports: item actions, choices, back, finish, entered names.
 */
package unnamed;

public interface MenuListener {

	void onAction(int index, int actionId);

	void onChoice(int index, int actionId);

	void onBack();

	void onFinish();

	void onName(String name);

}
