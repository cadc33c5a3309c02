import org.junit.After;

/** A test on a fresh phone (no saved data); the game is ended after it. */
abstract class PhoneCase {
    /**
     * JUnit builds one instance per test method, so each test gets its own fresh phone.
     */
    final Phone phone = Phone.fresh();

    @After
    public void stop() throws Exception {
        // Runs even when the test fails, so no started game outlives the test.
        phone.stop();
    }
}
