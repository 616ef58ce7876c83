/*
 * Turns a numeric server error code into a Chinese message for display, always followed by " -
 * 错误代码：" and the code itself. The codes fall into ranges: 3000–3015 for request and signature
 * errors, 3501–3518 for account and token errors, 3601–3606 for group and member errors, 3801–3822
 * for device and binding errors, plus 1993 for a timeout.
 */
package com.normenix.freshair.common;

public class AppErrorMsg {

    /**
     * Starts from the generic 系统错误 text, so any code without a case, such as 3513 or a negative
     * code, still gets a message. For example, 3504 returns "密码错误 - 错误代码：3504" and 42 returns
     * "系统错误 - 错误代码：42".
     */
    public static String showErrorMsg(int code){
        String eMsg = "系统错误";
        // Each case ends in break; dropping one would fall through and overwrite the message with
        // the next case's text.
        switch(code){
            case 3000:eMsg="系统内部错误";break;

            case 3001:eMsg="请求HEADER错误";break;

            case 3002:eMsg="请求参数不合法";break;

            case 3003:eMsg="不支持的请求";break;

            case 3004:eMsg="不允许的请求";break;

            case 3005:eMsg="请求没有权限";break;

            case 3006:eMsg="请求URI错误";break;

            case 3007:eMsg="请求主域不存在";break;

            case 3008:eMsg="请求子域不存在";break;

            case 3009:eMsg="请求服务不存在";break;

            case 3010:eMsg="请求方法不存在";break;

            case 3011:eMsg="服务暂不可用";break;

            case 3012:eMsg="请求超时";break;

            case 3013:eMsg="网络异常";break;

            case 3014:eMsg="签名已失效";break;

            case 3015:eMsg="签名错误";break;

            case 3501:eMsg="帐号不存在";break;

            case 3502:eMsg="帐号已存在";break;

            case 3503:eMsg="帐号不合法";break;

            case 3504:eMsg="密码错误";break;

            case 3505:eMsg="验证码错误";break;

            case 3506:eMsg="验证码已失效";break;

            case 3507:eMsg="邮箱不合法";break;

            case 3508:eMsg="手机不合法";break;

            case 3509:eMsg="帐号状态异常";break;

            case 3510:eMsg="账号已经绑定";break;

            case 3511:eMsg="安全认证失败";break;

            case 3512:eMsg="帐号扩展信息错误";break;

            case 3514:eMsg="refresh token错误";break;

            case 3515:eMsg="access token已经过期";break;

            case 3516:eMsg="refresh token已经过期，需要用户重新登录";break;

            case 3517:eMsg="用户自定义扩展字段已经存在";break;

            case 3518:eMsg="用户自定义扩展字段不存在";break;

            case 3601:eMsg="分组不存在";break;

            case 3602:eMsg="分组已存在";break;

            case 3603:eMsg="分组状态异常";break;

            case 3604:eMsg="成员不存在";break;

            case 3605:eMsg="成员已存在";break;

            case 3606:eMsg="成员状态异常";break;

            case 3801:eMsg="设备消息码非法";break;

            case 3802:eMsg="设备不存在";break;

            case 3803:eMsg="设备已存在";break;

            case 3804:eMsg="消息不合法";break;

            case 3805:eMsg="绑定码已失效";break;

            case 3806:eMsg="绑定码错误";break;

            case 3807:eMsg="设备不在线";break;

            case 3808:eMsg="主设备不存在";break;

            case 3809:eMsg="设备为主机";break;

            case 3810:eMsg="消息为备机";break;

            case 3811:eMsg="设备已绑定";break;

            case 3812:eMsg="设备未绑定";break;

            case 3813:eMsg="设备状态异常";break;

            case 3814:eMsg="设备响应超时";break;

            case 3815:eMsg="分享码不存在";break;

            case 3816:eMsg="分享码不合法";break;

            case 3817:eMsg="分享码已过期";break;

            case 3818:eMsg="绑定设备超时";break;

            case 3819:eMsg="不存在的管理员";break;

            case 3820:eMsg="网关不匹配";break;

            case 3821:eMsg="管理员不匹配";break;

            case 3822:eMsg="设备未激活";break;

            // 1993 shares its text with 3012, so the appended code is the only way to tell them
            // apart.
            case 1993:eMsg="请求超时";break;
        }
        // The code is appended even when a known message was found, so every returned string can
        // be traced back to its exact code.
        return eMsg+" - 错误代码："+code;
    }
}
