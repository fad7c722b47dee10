package cz.dorvezo.rate;

/**
 * Cache of call rates. Only its types are used so far: AccountManagement.getInCallBalance takes
 * them, and its default ignores both.
 */
public class RateCache {

    /**
     * Receives rates looked up while a call runs.
     */
    public interface RateQueryCallcack {
    }
}
