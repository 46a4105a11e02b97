package app.bridge;

import java.util.ArrayList;

// 安装结局的分发器：delivered 已送达标志，lock 锁，listeners 监听者（WeakListener）列表。
public final class InstallResultDispatcher {
    public boolean delivered;
    public final Object lock = new Object();
    public final ArrayList listeners = new ArrayList();
}
