package com.lanbeto.platform;

/**
 * End-of-transaction callbacks: uponAbort runs on rollback, uponCommit on commit.
 */
interface TransactionTriggers
{
    /**
     * Upon abort handler
     */
    void uponAbort();

    /**
     * Upon commit handler
     */
    void uponCommit();
}
