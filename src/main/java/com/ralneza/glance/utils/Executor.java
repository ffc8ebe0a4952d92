/*
 * Runs submitted tasks one at a time, in submission order, on a single worker thread created at
 * construction.
 */
package com.ralneza.glance.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Executor {
    private static final int MAX_EXECUTOR_THREAD = 1;    

    private ExecutorService m_exeSrv = null;

    public Executor() {        
        init();
    }

    private void init() {
        m_exeSrv = Executors.newFixedThreadPool(MAX_EXECUTOR_THREAD);
    }

    public void deInit() {
        if (m_exeSrv != null) {
            m_exeSrv.shutdown();
            m_exeSrv = null;
        }
    }

    /**
     * After deInit the pool is null, so tasks are dropped without error.
     */
    public void execute(Runnable run) {
        if (m_exeSrv != null) {
            m_exeSrv.execute(run);
        }
    }
}
