package MDP2;

/**
 * An actor's effect buffers. Actor.release() frees them; no present code creates one.
 */
class Effect {

	void releaseBuffers() {
	}
}
