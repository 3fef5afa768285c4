package com.sellatix.cadastral.ingestion.legalview;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Owns the bounded worker pool and maps blocking work to the caller's deadline.
 *
 * <p>The acceptance queue has the same capacity as the worker pool, and the permit count
 * caps how much work can be admitted at once.
 */
final class LegalViewExecution implements AutoCloseable {
    private final ThreadPoolExecutor executor;
    private final Semaphore permits;

    LegalViewExecution(int workers, String name) {
        this.permits = new Semaphore(workers);
        this.executor = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(workers),
                Thread.ofPlatform().daemon().name(name + "-", 0).factory(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Runs a bounded operation and aborts it when the deadline expires.
     *
     * <p>On timeout or interruption the task is cancelled and the abort action is run;
     * a failure of that action is attached as suppressed.
     */
    <T> T run(Supplier<T> operation, Duration timeout, Runnable abort) {
        // A zero or negative timeout fails before a permit is taken, so no work is started and no
        // abort action runs.
        if (timeout.isZero() || timeout.isNegative()) {
            throw new LegalViewFailure(LegalViewFailure.Code.DEADLINE_EXCEEDED,
                    "LegalView operation deadline expired");
        }
        // Throws RESOURCE_LIMIT at once when every permit is in use; nothing is queued behind a
        // full pool.
        Reservation reservation = reserve();
        // The permit is released as soon as the operation returns, possibly before the worker
        // thread is free. The queue capacity absorbs a task admitted in that gap.
        FutureTask<T> future = new FutureTask<>(() -> {
            try {
                return operation.get();
            } finally {
                reservation.release();
            }
        });
        try {
            // This outer release covers a task cancelled before it started, since a cancelled
            // FutureTask never calls its body. Release is idempotent, so the double call is
            // harmless.
            executor.execute(() -> {
                try {
                    future.run();
                } finally {
                    reservation.release();
                }
            });
        } catch (RejectedExecutionException exception) {
            // The task was never accepted, so the permit is returned here or it would be lost for
            // good.
            reservation.release();
            throw new LegalViewFailure(LegalViewFailure.Code.RESOURCE_LIMIT,
                    "LegalView bounded execution capacity is exhausted", exception);
        }
        try {
            // Duration.toNanos throws ArithmeticException for durations too long to fit in
            // nanoseconds.
            return future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException exception) {
            throw abort(future, abort, "LegalView operation exceeded its complete-response deadline", exception);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag cleared by get before reporting the failure.
            Thread.currentThread().interrupt();
            throw abort(future, abort, "LegalView operation was interrupted", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Errors and runtime exceptions from the operation surface unwrapped, not as
            // ExecutionException.
            if (cause instanceof Error error) {
                throw error;
            }
            throw (RuntimeException) cause;
        }
    }

    private LegalViewFailure abort(Future<?> future, Runnable cleanup, String message,
                                   Exception cause) {
        // cancel(true) interrupts the worker if it is running. The abort action still runs if the
        // task finished just after the timeout.
        future.cancel(true);
        LegalViewFailure failure = new LegalViewFailure(
                LegalViewFailure.Code.DEADLINE_EXCEEDED, message, cause);
        // A failing cleanup is attached as suppressed, so the caller always sees the deadline
        // failure.
        try {
            cleanup.run();
        } catch (RuntimeException cleanupFailure) {
            failure.addSuppressed(cleanupFailure);
        }
        return failure;
    }

    /**
     * Queues a bounded, best-effort cleanup action without waiting for completion.
     */
    void submitCleanup(Runnable operation) {
        // Cleanup draws on the same permits as run, so it is refused with RESOURCE_LIMIT while the
        // pool is saturated.
        Reservation reservation = reserve();
        try {
            executor.execute(() -> {
                try {
                    operation.run();
                } finally {
                    reservation.release();
                }
            });
        } catch (RejectedExecutionException exception) {
            reservation.release();
            throw new LegalViewFailure(LegalViewFailure.Code.RESOURCE_LIMIT,
                    "LegalView bounded cleanup capacity is exhausted", exception);
        }
    }

    private Reservation reserve() {
        // Reject immediately instead of waiting for a free permit.
        if (!permits.tryAcquire()) {
            throw new LegalViewFailure(LegalViewFailure.Code.RESOURCE_LIMIT,
                    "LegalView bounded execution capacity is exhausted");
        }
        return new Reservation();
    }

    /**
     * Guards one permit so that any number of release calls return it exactly once.
     */
    private final class Reservation {
        private final AtomicBoolean released =
                new AtomicBoolean();

        void release() {
            if (released.compareAndSet(false, true)) {
                permits.release();
            }
        }
    }

    /** Interrupts active work and drops queued tasks. */
    @Override
    public void close() {
        // Rejected tasks after this point surface as RESOURCE_LIMIT through the AbortPolicy.
        executor.shutdownNow();
    }
}
