package common;

import java.util.concurrent.Executor;

import limits.Limiter;

/** Runs blocking jobs on a pool, no more of them at once than its Limiter allows. */
public final class Dispatcher {
    private final Limiter limiter;

    public Dispatcher(Limiter limiter) {
        this.limiter = limiter;
    }

    public void execute(Executor pool, Runnable job) {
        pool.execute(() -> {
            // The permit is taken on the pool thread, so the caller never blocks; a job waiting
            // for a permit still holds a pool thread.
            try {
                limiter.acquire();
            } catch (InterruptedException e) {
                // Interrupted while waiting: the job never runs, and release is not called.
                return;
            }
            try {
                job.run();
            } finally {
                limiter.release();
            }
        });
    }
}
