// Stand-in for the app's Alipay result parser: reads resultStatus/memo/result from an Alipay result string
// ("resultStatus={9000};memo={...};result={...}") and names the status.
package com.alipay;

public class Result {
    private String resultStatus;
    private String memo;
    private String result;

    public Result(String raw) {
        if (raw == null) return;
        for (String part : raw.split(";")) {
            int eq = part.indexOf("={");
            if (eq < 0 || !part.endsWith("}")) continue;
            String key = part.substring(0, eq);
            String value = part.substring(eq + 2, part.length() - 1);
            if (key.equals("resultStatus")) resultStatus = value;
            else if (key.equals("memo")) memo = value;
            else if (key.equals("result")) result = value;
        }
    }

    public String getResultStatus() { return resultStatus; }
    public String getMemo() { return memo; }
    public String getResult() { return result; }

    public String getResultByStatus() {
        if (resultStatus == null) return null;
        switch (resultStatus) {
            case "9000": return "支付成功";
            case "8000": return "支付结果确认中";
            case "4000": return "支付失败";
            case "6001": return "用户取消支付";
            case "6002": return "网络连接出错";
            default: return memo;
        }
    }
}
