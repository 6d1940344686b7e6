/*
 * Builds a screen of test buttons, each of which opens another screen of the app with fixed sample
 * parameters. onCreate inflates the layout, looks up every button by id and gives each its own
 * anonymous click listener. Each listener makes the same three calls in the same order: the two
 * instrumentation calls, then one navigation call, then the closing instrumentation call. Every
 * button but the last hands a hard-coded URI string to UrlRouter.open with the activity as
 * context. The last button skips the router, parses its string into an Intent and starts it
 * directly.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter

/**
 * Holds no fields of its own: the only state is the inflated views, and each listener reaches the
 * activity through the captured outer instance.
 */
class TestAct : Activity() {

    /**
     * setContentView has to run before any findViewById call, because the lookups search the view
     * tree it inflates; with the order swapped, every lookup would find nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // Every id looked up below must exist in activity_test, since findViewById returns null
        // for a missing id and the following setOnClickListener call would then throw during
        // onCreate.
        val button = findViewById<Button>(R.id.test_message_detail)
        // Inside this object expression, plain this is the listener, not the activity, which is
        // why the instrumentation calls get this while the router call needs the qualified
        // this@TestAct.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // onClickEventEnter runs first and onClickEventExit last, so the VdsAgent call and
                // the navigation both fall between the two; any new handler should keep that
                // bracket.
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // The title and message values are non-ASCII text written into the literal without
                // percent-encoding, and the two values are identical.
                UrlRouter.open(this@TestAct, "homeinns://MessageDetailActivity?title=测试消息详情&message=测试消息详情")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val hotellComment = findViewById<Button>(R.id.test_hotel_comment)
        hotellComment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // The query holds five pairs split by &: bookingNo=248668010, hotelCode=020039,
                // hotelName, arrDate and depDate, with the same value given for both dates; the
                // leading zero of hotelCode survives only because it is text inside the string.
                UrlRouter.open(this@TestAct, "homeinns://CommentActivity?bookingNo=248668010&hotelCode=020039&hotelName=示例app酒店&arrDate=2018-09-10&depDate=2018-09-10")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val roomListSel = findViewById<Button>(R.id.test_room_list_sel)
        roomListSel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // The same target appears again further down with orderCode=247735084 plus
                // needLogin=true, while this one passes orderCode=248668010 and no needLogin pair.
                UrlRouter.open(this@TestAct, "homeinns://RoomListSelActivity?orderCode=248668010")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val strategyDetail = findViewById<Button>(R.id.test_strategy_detail)
        strategyDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://StrategyDetailActivity?strategyID=5")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val userDetail = findViewById<Button>(R.id.test_user_detail)
        userDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // needLogin=true travels as ordinary query text like any other pair; this file
                // does nothing with it beyond putting it in the string.
                UrlRouter.open(this@TestAct, "homeinns://UserDetailActivity?needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val userWalletDetail = findViewById<Button>(R.id.test_user_wallet_detail)
        userWalletDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://UserWalletDetailActivity?needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val giftOrderDetail = findViewById<Button>(R.id.test_gift_order_detail)
        giftOrderDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://GiftCardOrderDetailActivity?orderCode=123")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val hotelList = findViewById<Button>(R.id.test_hotel_list)
        hotelList.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // cityCode=0210 is passed as text, so its leading zero is kept in the string given
                // to the router.
                UrlRouter.open(this@TestAct, "homeinns://HotelListActivity?cityCode=0210")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val hotelRoom = findViewById<Button>(R.id.test_hotel_room)
        hotelRoom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://HotelRoomActivity?hotelCode=020039")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val mainHome = findViewById<Button>(R.id.test_main_home)
        mainHome.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // This button and the next three all open the same MainActivity target and differ
                // only in the target value: home, Travel, property and user.
                UrlRouter.open(this@TestAct, "homeinns://MainActivity?target=home")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val mainTravel = findViewById<Button>(R.id.test_main_travel)
        mainTravel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // The value Travel starts with a capital letter, unlike the other three target
                // values, and it is passed exactly as written.
                UrlRouter.open(this@TestAct, "homeinns://MainActivity?target=Travel")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val mainProperty = findViewById<Button>(R.id.test_main_property)
        mainProperty.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://MainActivity?target=property")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val mainMe = findViewById<Button>(R.id.test_main_me)
        mainMe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://MainActivity?target=user")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val travelDetail = findViewById<Button>(R.id.test_travel_detail)
        travelDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Three pairs are sent here: tripID=123, tripType=0 and needLogin=true.
                UrlRouter.open(this@TestAct, "homeinns://TravelDetailActivity?tripID=123&tripType=0&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val actDetail = findViewById<Button>(R.id.test_act_detail)
        actDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://ActDetailActivity?eventCode=123&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val messageCenter = findViewById<Button>(R.id.test_message_center)
        messageCenter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://MessageActivity?needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val web = findViewById<Button>(R.id.test_web)
        web.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // The urlString value is a whole URL written without encoding. It has no & of its
                // own, so the single & still separates it from needLogin.
                UrlRouter.open(this@TestAct, "homeinns://WebViewActivity?urlString=http://baidu.com&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val showCoupon = findViewById<Button>(R.id.test_coupon_show)
        showCoupon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://UserCouponActivity?needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val scoreDetailA = findViewById<Button>(R.id.test_score_detail_a)
        scoreDetailA.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // This button and the next two differ only in type (a, b, c); all three pass
                // point=1000 and needLogin=true.
                UrlRouter.open(this@TestAct, "homeinns://UserScoreDetailActivity?type=a&point=1000&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val scoreDetailB = findViewById<Button>(R.id.test_score_detail_b)
        scoreDetailB.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://UserScoreDetailActivity?type=b&point=1000&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val scoreDetailC = findViewById<Button>(R.id.test_score_detail_c)
        scoreDetailC.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://UserScoreDetailActivity?type=c&point=1000&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val orderDetail = findViewById<Button>(R.id.test_hotel_order)
        orderDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // orderCode=247735084 is shared by this button and the next three (pay, choose
                // room, pay success), so all four act on the same sample order.
                UrlRouter.open(this@TestAct, "homeinns://OrderDetailActivity?orderCode=247735084&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val hotelOrderPay = findViewById<Button>(R.id.test_hotel_order_pay)
        hotelOrderPay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://OrderPayActivity?orderCode=247735084")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val hotelOrderChooseRoom = findViewById<Button>(R.id.test_hotel_order_choose_room)
        hotelOrderChooseRoom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // This is the second RoomListSelActivity button, using the shared order code and
                // adding needLogin=true.
                UrlRouter.open(this@TestAct, "homeinns://RoomListSelActivity?orderCode=247735084&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val hotelOrderPaySuccess = findViewById<Button>(R.id.test_hotel_order_pay_success)
        hotelOrderPaySuccess.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                UrlRouter.open(this@TestAct, "homeinns://PaySuccessActivity?orderCode=247735084&needLogin=true")
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        val testIntent = findViewById<Button>(R.id.test_intent)
        testIntent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // With URI_INTENT_SCHEME, a string that does not begin with the intent: scheme
                // becomes an ACTION_VIEW Intent whose data is the parsed URI. The scheme and host
                // here differ from the ones given to UrlRouter above. A malformed string makes
                // parseUri throw URISyntaxException, which Kotlin does not force the caller to
                // catch.
                val intent = Intent.parseUri("homeinn://hotellist?city_code=0200", Intent.URI_INTENT_SCHEME)
                // startActivity goes through the system's normal intent resolution instead of
                // UrlRouter; if no installed activity accepts the view intent, it throws
                // ActivityNotFoundException before onClickEventExit is reached.
                this@TestAct.startActivity(intent)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
    }


}
