/*
 * Plain holder of the session generation counters; isLatest compares against latest under this
 * object's lock.
 */
package session;

/**
 * VPN 会话代次。latest 是最后一次启动（或作废）分到的代次，committed 是最后一次成功提交的代次；
 * 读写都在本对象的锁内。
 */
public final class VpnSessionHolder {
    public long latest;
    public long committed;

    public synchronized boolean isLatest(long generation) {
        return generation == latest;
    }
}
