/*
 * The state of the round in play, written from its callers: GameScreen reads state (0 while the
 * round runs), and Board sets entry 0, the state, to 1 when a seat goes out.
 */
package UNOG;

class Round {
	public int state;

	public void set(int entry, int value) {
		if (entry == 0) {
			state = value;
		}
	}
}
