package ir.gardetro.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class SplashActivity : AppCompatActivity() {

    private val SPLASH_DELAY = 2000L // 2 seconds
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set background as early as possible to prevent flash
        window.setBackgroundDrawableResource(android.R.color.white)
        
        // Install SplashScreen
        val splashScreen = installSplashScreen()
        
        // installSplashScreen has to be called before super.onCreate, so this order is required.
        super.onCreate(savedInstanceState)
        
        // Set content view after splash screen
        setContentView(R.layout.activity_splash)
        
        // Let the system splash screen dismiss once the decor view is ready
        window.decorView.post {
            // The condition turns false once the first frame is posted, so the system splash goes
            // away instead of staying for the full delay.
            splashScreen.setKeepOnScreenCondition { false }
        }
        
        // Navigate to MainActivity after delay
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Disable transition animations
            overridePendingTransition(0, 0)
            // Finishing removes the splash from the back stack. The second call suppresses the
            // exit animation that finish triggers.
            finish()
            
            // Ensure no transition animation
            overridePendingTransition(0, 0)
        }, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // A splash left before the delay ends starts nothing
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
