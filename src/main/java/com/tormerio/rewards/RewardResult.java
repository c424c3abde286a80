package com.tormerio.rewards;

/**
 * Enumerates the outcomes a RewardListener can receive, from success to failures.
 */
public enum RewardResult {
    UNKNOWN,
    ERROR_ALREADY_EXISTS,
    ERROR_NO_VENDER,
    RESULT_RESOURCE_LOAD_FAIL,
    RESULT_USER_CANCEL,
    RESULT_SUCCESS
}
