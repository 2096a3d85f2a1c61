package tmpcart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.TestSupport
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayDeliveryChooserFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayProcessOrderFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.Realm
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CartScreensPng {
    private fun png(a: android.app.Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("/tmp/cartpng").mkdirs()
        File("/tmp/cartpng/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun screens() {
        TestSupport.newBackend()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitFor { Realm.getDefaultInstance().where(RealmGadget::class.java).equalTo("id", 101L).findFirst() != null }
        RealmUtils.getUserRealm().executeTransaction { it.insertOrUpdate(RealmUser(1, "seed-token-anna", "anna@example.com", "Anna", "Berg")) }
        val api = AMSApplication.get(app).apiComponent.api
        api.takeAwayShowCartItems(101, "seed-token-anna")
        api.takeAwayAddToCart(101, TakeAwayAddToCartEntity(1001, 1, 5001, mapOf("6001" to 1)))
        val intent = TakeAwayActivity.getStartIntent(app, false, Bundle().apply { putLong("gadget_id", 101) }).putExtra("open_cart_arg", true)
        val a = Robolectric.buildActivity(TakeAwayActivity::class.java, intent).setup().get()
        TestSupport.waitFor { (a.findViewById<android.support.v7.widget.RecyclerView>(R.id.rvProducts)?.adapter?.itemCount ?: 0) > 0 }
        png(a, "1cart")
        a.findViewById<View>(R.id.btnContinue).performClick()
        TestSupport.waitFor { a.supportFragmentManager.fragments.any { it is TakeAwayProcessOrderFragment && it.view != null } }
        png(a, "2order")
        a.findViewById<View>(R.id.btnChooseDeliveryType).performClick()
        TestSupport.waitFor { a.supportFragmentManager.fragments.any { it is TakeAwayDeliveryChooserFragment && it.view != null } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        a.supportFragmentManager.fragments.first { it is TakeAwayDeliveryChooserFragment }.view!!.findViewById<View>(R.id.rbDelivery).performClick()
        png(a, "3delivery")
    }
}
