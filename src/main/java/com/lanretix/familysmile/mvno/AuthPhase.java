/*
 * Three-state enum, in ordinal order: billing, done, license error.
 */
package com.lanretix.familysmile.mvno;

enum AuthPhase {
	PHASE_BILLING,
	PHASE_DONE,
	ERROR_LICENSE
}
