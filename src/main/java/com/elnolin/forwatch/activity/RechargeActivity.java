/*
 * Shows the user's recharge tiers in a two-column grid and runs a two-step payment when a tier is
 * tapped. initData loads the tiers into reCharges, and the adapter renders them, showing nothing
 * while the list is still null. Tapping a tier stores it in mCharge and calls recharge. recharge
 * posts a JSON order request to the order server and gets the result back in PayListener. When the
 * reply carries a positive code, PayListener builds a pay tip from mCharge and passes the amount,
 * tip and order id to the payment SDK in doPayment. The SDK's result code is shown as a toast. The
 * SDK is initialized in onCreate before any tier can be tapped.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.JsonRequest;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.sdk.CallbackListenerNullException;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;
import com.evletix.sdk.EvletixSDK;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.BaseModel;
import com.elnolin.forwatch.data.Charge;
import com.elnolin.forwatch.data.Recharge;
import com.elnolin.forwatch.data.api.PayParam;
import com.elnolin.forwatch.proxy.AccountProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.LiteHttpSingleton;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RechargeActivity extends AppBaseActivity {
    private static final String TAG = RechargeActivity.class.getName();

    private GridView gridView;
    private MyAdapter mAdapter;

    private EditText mRechangeCount;
    private TextView mUsername;

    /**
     * Null until the first successful load; each successful load replaces it with a new list.
     */
    private ArrayList<Charge> reCharges;
    /**
     * The tier tapped last. PayListener reads it only when the order reply arrives, so a second
     * tap before that reply changes the tip that is sent.
     */
    private Charge mCharge;
    private Context mContext;
    /**
     * Six background colors that the grid cycles through by position.
     */
    private int[] colors = {R.color.recharge10, R.color.recharge20, R.color.recharge50,
            R.color.recharge100, R.color.recharge200, R.color.recharge500};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        EvletixSDK evletixSDK = EvletixSDK.defaultSDK();
        try {
            // The SDK reports its result through the callback, so onCreate carries on to build the
            // views without waiting for it.
            evletixSDK.initSDK(this, Global.isDebug(), null, new SDKCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {
                    //code:10000 success
                    if (code == 10000) {
                        Log.i(TAG, "evletixSDK初始化成功！");
                    } else {
                        Log.i(TAG, "evletixSDK初始化失败！");
                    }
                }
            });
        } catch (CallbackListenerNullException e) {
            e.printStackTrace();
        }
        initView();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge2;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText(R.string.title_recharge);
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        LinearLayout llLayout = (LinearLayout) findViewById(R.id.ll_recharge);
        TextView userPhone = (TextView) findViewById(R.id.userPhone);
        userPhone.setText(UserManager.instance().getMobile());

        // The grid is built in code and appended to ll_recharge. LinearLayout's default layout
        // params give it a wrap_content height, which makes MyGridView's onMeasure lay out every
        // row instead of scrolling.
        gridView = new MyGridView(mContext);
        gridView.setNumColumns(2);
        // A transparent selector removes the pressed highlight, so only each item's own colored
        // background shows.
        gridView.setSelector(new ColorDrawable(0));
        mAdapter = new MyAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        llLayout.addView(gridView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items exist only after reCharges has loaded, so position always indexes a loaded
                // tier.
                mCharge = reCharges.get(position);
                float price = mCharge.getIntPrice();
                // The tier price is the amount in yuan passed to recharge; for example, a price of
                // 50 becomes 50.0f.
                recharge(price);
            }
        });
    }

    private void initData() {
        String mobile = UserManager.instance().getMobile();
        String userid = UserManager.instance().getUserid();
        AccountProxy.getRecharge(mobile, userid, new BaseHttpListener<Recharge>() {
            @Override
            public void onStart(AbstractRequest<Recharge> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Recharge data, Response<Recharge> response) {
                // A positive result means success. A non-positive result shows the server's error
                // message. A null body does nothing here.
                if (null != data && data.getResult() > 0) {
                    reCharges = new ArrayList<Charge>();
                    reCharges.addAll(data.getReCharges());
                    // The list is swapped in before notifying, so getCount and getView read the
                    // new tiers on the next layout.
                    mAdapter.notifyDataSetChanged();
                } else if (null != data) {
                    showToast(data.getErrMsg());
                }
                super.onSuccess(data, response);
            }

            @Override
            public void onFailure(HttpException e, Response<Recharge> response) {
                super.onFailure(e, response);
            }

            @Override
            public void onEnd(Response<Recharge> response) {
                super.onEnd(response);
            }
        });
    }

    private void recharge(float count) {
        // Amounts below 1 yuan are rejected before any request is built.
        if (count < 1) {
            showToast("充值金额至少1元！");
            return;
        } else {
            String userid = UserManager.instance().getUserid();
            // The fee is sent in fen: 50.0f yuan times 100 gives "5000". The cast drops any
            // fraction left by float rounding.
            String fee = String.valueOf((int) (count * 100));//充值金额(分)
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String reqTime = formatter.format(curDate);//请求时间
            int verCode = EvleTixUtil.getVersionCode(this);
            String mobile = UserManager.instance().getMobile();
            // A pipe-joined string with a trailing pipe: user id, fee in fen, request time, a
            // fixed 0, version code and mobile. For a fee of 5000 it reads
            // userid|5000|time|0|ver|mobile|.
            String extParam = userid + "|" + fee + "|" + reqTime + "|0|" + verCode + "|" + mobile + "|";
            // Base64.DEFAULT wraps long output and ends it with a newline, and that newline
            // becomes part of ext.
            String extBase64 = new String(Base64.encode(extParam.getBytes(), Base64.DEFAULT));//ext 扩展参数Base64 编码后数据
            PayParam payParam = new PayParam();
            payParam.prover = 10;
            payParam.imsi = PhoneUtil.getImsi(this);
            payParam.iccid = PhoneUtil.getIccid(this);
            payParam.imei = PhoneUtil.getImei(this);
            payParam.apkver = verCode;//版本号
            payParam.apkid = 0;
            payParam.partner = "fwatch";
            payParam.uid = UserManager.instance().getIntUserid();
            payParam.chargetype = 0;//计费方式
            payParam.chargeseq = 0;
            // The same fen value as the fee inside ext, here sent as an int.
            payParam.fee = (int) (count * 100);//费用
            payParam.ext = extBase64;
            payParam.sdkindx = 0;//sdk编号
            payParam.appid = 6001;
            payParam.refer = "";
            payParam.feename = "充值";//计费点名
            String payUrl = "http://imorder.example:8989/imorder/OrderReq";
            //1.生成订单的url
            JsonRequest<Pay> request = new JsonRequest<>(payUrl, Pay.class)
                    .setMethod(HttpMethods.Post)
                    .setHttpBody(new JsonBody(payParam))
                    .setHttpListener(new PayListener(String.valueOf(count)));
            // The request runs off the main thread. PayListener shows the progress dialog in
            // onStart and later either hands off to doPayment or shows the error toast. The
            // listener carries String.valueOf(count), so 50.0f reaches doPayment as "50.0".
            LiteHttpSingleton.instance().executeAsync(request);
        }
    }

    /**
     * Hands the order over to the payment SDK. The amount is the yuan string kept by PayListener,
     * and orderid is the one returned by the order server.
     */
    private void doPayment(String amount, String payTip, String orderid) {
        PaymentInfo payInfo = new PaymentInfo();
        payInfo.setAmount(amount);
        payInfo.setPayTip(payTip);
        payInfo.setOrderid(orderid);

        EvletixSDK.defaultSDK().doPayment(this, payInfo, new SDKCallbackListener<OrderInfo>() {
            @Override
            public void callback(int code, OrderInfo orderInfo) {

                // Any code not listed below keeps the failure text. The raw code is always
                // appended to the toast.
                String strMsg = "支付失败";
                if (code == 0) {
                    strMsg = "支付请求已发送,请稍后查看您的账户";
                } else if (code == -2) {
                    strMsg = "支付被取消";
                } else if (code == -1000) {
                    strMsg = "请安装支持微信支付版本的微信客户端";
                } else if (code == -1) {
                    strMsg = "支付失败";
                }
                RechargeActivity.this.showToast(strMsg + "_code=" + code);
            }
        });
    }

    private float getValidRechargeCount() {
        String count = mRechangeCount.getText().toString();
        float value = 0;
        if (!TextUtils.isEmpty(count)) {
            value = Float.valueOf(count);
        } else {
            showToast("请输入充值金额！");
        }
        return value;
    }

    static class Reserved extends BaseModel {

    }

    /**
     * The order server's JSON reply. The JSON parser fills its private fields, and a positive code
     * means an order id was issued.
     */
    class Pay extends BaseModel {
        private int code;
        private String orderid;
        private String msg;
        private Reserved reserved;
        private String notiurl;

        public int getCode() {
            return code;
        }

        public String getOrderid() {
            return orderid;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Receives the order reply for one tap. It keeps the amount string so that doPayment gets the
     * same value that was ordered.
     */
    class PayListener extends HttpListener<Pay> {
        private String amount;

        public PayListener(String amount) {
            this.amount = amount;
        }

        @Override
        public void onStart(AbstractRequest<Pay> request) {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Pay data, Response<Pay> response) {
            if (data != null && data.getCode() > 0) {
                Log.i(TAG, "orderid=" + data.getOrderid());
                // Type "0" tiers get a plain tip. Other tiers add the price and the bonus: for a
                // price of 100 and a recharge of 120, the tip ends in 100送20.
                if (mCharge.getType().equals("0")) {
                    doPayment(amount, "Fwatch/充值", data.getOrderid());
                } else {
                    doPayment(amount, "Fwatch/充值" + mCharge.getIntPrice() +
                            "送" + (mCharge.getIntRecharge() - mCharge.getIntPrice()), data.getOrderid());
                }
            } else {
                // On this path the progress dialog is hidden at once, because no payment step
                // follows.
                hideProgressDialog();
                // Only in test-HTTP mode, and only when a body was parsed, does the toast include
                // the server's code and message.
                if (Global.isTestHttp() && data != null) {
                    showToast("获取订单号失败！[code=" + data.getCode() + ", msg=" + data.getMsg() + "]");
                } else {
                    showToast("获取订单号失败！");
                }
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Pay> response) {
            showToast("获取订单号失败！");
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Pay> response) {
            // The progress dialog is also hidden here, which covers onFailure, since onFailure
            // does not hide it itself.
            hideProgressDialog();
            Log.i(TAG, response.toString());
            super.onEnd(response);
        }
    }

    /**
     * Caches one grid item's views so that recycled items skip findViewById.
     */
    private final class ViewHolder {
        private ImageView sale;
        private TextView price;
        private TextView tv1;
        private TextView recharge;
        private TextView tv2;
        private RelativeLayout rlayout;
        /**
         * The price text size from the layout, in pixels, kept so it can be restored after a
         * recycled item was set to 40.
         */
        private float priceSize;
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reCharges == null ? 0 : reCharges.size();
        }

        @Override
        public Object getItem(int position) {
            return reCharges == null ? null : reCharges.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView is called only for positions below getCount, which is 0 while reCharges is
            // null, so the list is never null here.
            Charge charge = reCharges.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // 导入布局并赋值给convertview
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.activity_recharge_item, null);
                holder.sale = (ImageView) convertView.findViewById(R.id.sale);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                holder.recharge = (TextView) convertView.findViewById(R.id.recharge);
                holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
                holder.rlayout = (RelativeLayout) convertView.findViewById(R.id.rlayout);
                holder.priceSize = holder.price.getTextSize();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //修改背景颜色
            GradientDrawable shape = (GradientDrawable) holder.rlayout.getBackground();
            // The position wraps every six items; position 7 uses index 1, the second color.
            int color = mContext.getResources().getColor(colors[position % 6]);
            shape.setColor(color);
            // Type "0" tiers hide the sale badge and the bonus views. Every other type shows them,
            // and the bonus is recharge minus price.
            if (charge.getType().equals("0")) {
                holder.sale.setVisibility(View.GONE);
                holder.recharge.setVisibility(View.GONE);
                holder.tv2.setVisibility(View.GONE);
                holder.tv1.setText("充越多，送越多");
            } else {
                holder.sale.setVisibility(View.VISIBLE);
                holder.recharge.setVisibility(View.VISIBLE);
                holder.tv2.setVisibility(View.VISIBLE);
                holder.tv1.setText("送");
                holder.recharge.setText("" + (charge.getIntRecharge() - charge.getIntPrice()));
            }
            holder.price.setText("" + charge.getIntPrice());
            // Prices of three or more digits drop to 40 sp so they fit. Other prices get the
            // cached layout size back, which undoes the 40 sp left on a recycled item.
            if (charge.getIntPrice() > 99) {
                holder.price.setTextSize(40);
            } else {
                holder.price.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.priceSize);
            }
            return convertView;
        }

    }

    private class MyGridView extends GridView {

        public MyGridView(Context context) {
            super(context);
        }

        public MyGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public MyGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * With a wrap_content height, measures with a very large AT_MOST height so that
         * every row is laid out instead of scrolling.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int expandSpec = heightMeasureSpec;
            if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // A measure spec keeps its mode in the top two bits, so the largest size it can
                // carry is Integer.MAX_VALUE >> 2.
                expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, expandSpec);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            View first = getChildAt(0);
            // This returns before any item is laid out, and it also keeps the division on the next
            // line from dividing by zero.
            if (first == null || first.getWidth() == 0) {
                return;
            }
            int childColunms = getWidth() / first.getWidth();
            int childRows = getChildCount();
            Paint paint;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.white));
        }

    }
}
