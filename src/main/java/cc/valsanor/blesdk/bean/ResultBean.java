/*
 * Every facade callback receives one of these. Tests read ret for success and msg for the reason,
 * such as a refusal text, and read obj only for calls whose callback types it.
 */
package cc.valsanor.blesdk.bean;

/**
 * 调用结果：ret 是否成功，msg 说明，obj 返回的数据
 */
public class ResultBean<T> {
    private boolean ret;
    private String msg;
    private T obj;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }
}
