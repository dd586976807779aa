/*
 * Outcomes a service call can report: success or one error kind.
 */
package com.lanretix.familysmile.mvno;

enum ServiceStatus {
    SUCCEEDED,
    ERROR_NETWORK,
    ERROR_UNDER_MAINTENANCE,
    ERROR_BILLING,
    ERROR_LOGIN,
    ERROR_MANAGEMENT,
}
