package com.google.firebase.messaging;

import java.util.ArrayList;

// 安装结局的分发器：a 已送达标志，d 锁，e 监听者（WeakListener）列表。
public final class n_2 {
    public boolean a;
    public final Object d = new Object();
    public final ArrayList e = new ArrayList();
}
