package support;

// 把任务结果回调接到一个不关心结果的后续动作上。
public final class CallbackAdapter implements wb.l_2 {
    public final int kind;
    public final wb.a_2 target;

    public CallbackAdapter(int kind, wb.a_2 target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object a(Object value) {
        return target.b();
    }
}
