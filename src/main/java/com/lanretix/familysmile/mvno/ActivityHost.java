package com.lanretix.familysmile.mvno;

// Host notified by IdleManager; implemented by MainActivity.
interface ActivityHost {
}
