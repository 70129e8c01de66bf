package unnamed;

/** The owner of a screen: it opens screens and handles the commands of their items. */
public interface GameState
{
	void changeScreen(Screen s, boolean replace);

	void handleCommand(Screen source, ChildLayer item);
}
