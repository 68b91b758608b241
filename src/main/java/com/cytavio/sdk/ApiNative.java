package com.cytavio.sdk;

/**
 * Windows 平台 xdsse 库的本地入口
 */
public class ApiNative {

    /**
     * 执行 xdsse 库中的命令
     *
     * @param cmd_id  命令ID
     * @param cmd_ctx 命令上下文
     * @param params  命令参数
     * @return status|field...
     */
    public static native Object processCmd(int cmd_id, Object cmd_ctx, Object[] params);
}
