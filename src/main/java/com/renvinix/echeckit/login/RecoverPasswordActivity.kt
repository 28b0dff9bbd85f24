/*
 * Hosts the three password-recovery steps in a pager the user cannot swipe: email, code, then new
 * password, with a step indicator linked to it. As the RecoverStepListener for those fragments, it
 * moves to the next page when a step reports success. It also keeps the email, code and user id
 * that later steps read, saving them across recreation. When the flow finishes it returns the
 * email and the new password to its caller as RESULT_OK.
 */
package com.renvinix.echeckit.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.renvinix.echeckit.R
import com.renvinix.echeckit.models.ChangePassword
import com.renvinix.echeckit.views.CustomViewPager
import com.layer_net.stepindicator.StepIndicator

class RecoverPasswordActivity : AppCompatActivity(), RecoverStepListener {
    override var userId: String? = null
    override var email: String? = null
    override var code: String? = null

    override fun onCorrectCode(code: String?, userId: String?) {
        // Goes to the password page (index 2) and keeps the code and user id that PasswordFragment
        // reads through the listener.
        findViewById<CustomViewPager>(R.id.container).setCurrentItem(2, true)
        this.code = code
        this.userId = userId
    }

    override fun onFinish(changePassword: ChangePassword) {
        // LoginActivityFragment reads the "email" and "password" extras by these exact keys.
        val intent = Intent()
        intent.putExtra("email", email)
        intent.putExtra("password", changePassword.returnAndClearPassword())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onEmailRequested(email: String) {
        findViewById<CustomViewPager>(R.id.container).setCurrentItem(1, true)
        this.email = email
    }

    /**
     * Every menu item, Up included, closes the screen without setting a result, so the caller gets
     * RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()
        return true
    }

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)
        // What the earlier steps gave is kept across a recreation, for the password step.
        email = savedInstanceState?.getString("email")
        userId = savedInstanceState?.getString("userId")
        code = savedInstanceState?.getString("code")

        // With swiping off, pages change only through the listener callbacks above.
        findViewById<CustomViewPager>(R.id.container).setPagingEnabled(false)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        findViewById<CustomViewPager>(R.id.container).adapter = mSectionsPagerAdapter
        findViewById<StepIndicator>(R.id.step_indicator).setupWithViewPager(findViewById<CustomViewPager>(R.id.container))

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate.
        outState?.putString("email", email)
        outState?.putString("userId", userId)
        outState?.putString("code", code)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment{
            // Position 2, and any higher position, gives the password step; getCount limits the
            // pager to three pages.
            return when(position){
                0 -> EmailFragment.newInstance()
                1 -> CodeFragment.newInstance()
                else -> PasswordFragment.newInstance()
            }
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return "SECTION " + (position + 1)
        }
    }
}
