package limits;

import java.util.concurrent.Semaphore;

/** Lets at most a given number of jobs run at once. */
public final class Limiter {
    private final Semaphore permits;

    /**
     * With zero or a negative max, acquire blocks until enough releases bring the permits above
     * zero.
     */
    public Limiter(int max) {
        permits = new Semaphore(max);
    }

    public void acquire() throws InterruptedException {
        permits.acquire();
    }

    /**
     * Must pair with an acquire; each extra release raises the limit by one.
     */
    public void release() {
        permits.release();
    }
}
