/*
 * Signs the user in and, after a password reset, finishes the sign-in with the new credentials.
 * attemptLogin checks the two fields, sends them to the login endpoint and passes the returned
 * AccessToken to loadUser. loadUser fetches the user with its organization data, saves it through
 * DaoHelper and Session, then opens MainActivity. The forgot-password button starts
 * RecoverPasswordActivity for a result, and onActivityResult reuses the token already in Session
 * instead of logging in again. Every request path closes its progress dialog, and each callback
 * checks isAdded before touching the view or context.
 */
package com.renvinix.echeckit.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button

import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.MainActivity
import com.renvinix.echeckit.R
import com.renvinix.echeckit.models.AccessToken
import com.renvinix.echeckit.models.Login
import com.renvinix.echeckit.models.User
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session

import es.dmoral.toasty.Toasty

import moe.banana.jsonapi2.ObjectDocument

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class LoginActivityFragment : Fragment() {

    companion object {
        /**
         * Links startActivityForResult in the forgot-password listener to the check in
         * onActivityResult; results with any other request code are ignored.
         */
        private const val REQUEST_RECOVER_PASSWORD = 1
    }

    /**
     * Only a RESULT_OK from the recovery screen does anything, so pressing back there leaves the
     * form as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_RECOVER_PASSWORD){
            if(resultCode == Activity.RESULT_OK){
                val email = data?.getStringExtra("email")
                val password = data?.getStringExtra("password")

                // The fields show the new credentials, but no login call follows: the token that
                // PasswordFragment stored in Session is used directly.
                requireView().findViewById<TextInputEditText>(R.id.email).setText(email)
                requireView().findViewById<TextInputEditText>(R.id.password).setText(password)

                // The same blocking dialog as in attemptLogin; loadUser owns it from here on and
                // closes it.
                val dialog = MaterialDialog.Builder(requireContext())
                    .progress(true,0)
                    .title(R.string.logging_in)
                    .content(R.string.please_wait)
                    .cancelable(false)
                    .show()

                val accessToken = Session.getInstance().accessToken
                loadUser(accessToken, dialog)
            }
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Either an action id equal to R.id.login or the standard Done key submits; returning
        // false for other actions leaves them to the keyboard's default handling.
        requireView().findViewById<TextInputEditText>(R.id.password).setOnEditorActionListener { _, id, _ ->
            if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        requireView().findViewById<AppCompatButton>(R.id.email_sign_in_button).setOnClickListener { _ ->
            attemptLogin()
        }

        requireView().findViewById<Button>(R.id.forgot_password_button).setOnClickListener{
            val intent = Intent(requireContext(), RecoverPasswordActivity::class.java)
            startActivityForResult(intent, REQUEST_RECOVER_PASSWORD)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_login, container, false)
    }

    /**
     * Both fields are checked before returning, so an empty email and an empty password show two
     * errors at once and nothing is sent.
     */
    private fun attemptLogin(){
        var email = requireView().findViewById<TextInputEditText>(R.id.email).text.toString()
        var password = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()

        // Reset errors.
        requireView().findViewById<TextInputLayout>(R.id.email_input_layout).error = null
        requireView().findViewById<TextInputLayout>(R.id.password_input_layout).error = null

        // Turning error display off also removes the space kept for the message; setting a
        // non-null error below turns it back on.
        requireView().findViewById<TextInputLayout>(R.id.email_input_layout).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.password_input_layout).isErrorEnabled = false

        var cancel = false

        if(email.isEmpty()){
            requireView().findViewById<TextInputLayout>(R.id.email_input_layout).error = "Debes ingresar tu email"
            cancel = true
        }
        if(password.isEmpty()){
            requireView().findViewById<TextInputLayout>(R.id.password_input_layout).error = "Debes ingresar tu clave"
            cancel = true
        }


        // A non-cancelable dialog keeps the user from starting a second login while one is
        // running.
        if(!cancel){
            val dialog = MaterialDialog.Builder(requireContext())
                .progress(true,0)
                .title(R.string.logging_in)
                .content(R.string.please_wait)
                .cancelable(false)
                .show()

            RestAdapter.getInstance().api.login(Login(
                requireView().findViewById<TextInputEditText>(R.id.email).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
            )).enqueue(object: Callback<AccessToken>{
                override fun onResponse(call: Call<AccessToken>, response: Response<AccessToken>) {
                    Timber.d("onResponse")
                    // The reply can arrive after the fragment has been removed, when requireView
                    // and requireContext would throw, so only the dialog is closed.
                    if(!this@LoginActivityFragment.isAdded){
                        dialog.dismiss()
                        return
                    }
                    if(response.isSuccessful){
                        // On success the dialog stays open and goes to loadUser, which closes it
                        // when the user fetch ends.
                        loadUser(response.body(), dialog)
                    }else{
                        dialog.dismiss()
                        // Any non-success reply clears only the password and keeps the typed
                        // email.
                        requireView().findViewById<TextInputEditText>(R.id.password).setText("")
                        Toasty.error(requireContext(),"Usuario o clave incorrectas").show()
                    }
                }

                override fun onFailure(call: Call<AccessToken>, t: Throwable) {
                    // The dialog is closed before the attachment check because closing it needs
                    // neither the view nor the context.
                    dialog.dismiss()
                    if(!this@LoginActivityFragment.isAdded){
                        return
                    }
                    Toasty.error(requireContext(),"Error de sistema").show()
                }
            })
        }
    }

    /**
     * The token goes into Session before the user request, so it is kept even if that request
     * fails. userId is null when the token is null.
     */
    private fun loadUser(accessToken: AccessToken?, dialog: MaterialDialog) {
        val userId = accessToken?.userId
        Session.getInstance().accessToken = accessToken

        // This include list asks for the user's role and the nested organization records in one
        // JSON:API document; those records come back in document.included.
        RestAdapter.getInstance().api.getUser(userId,"role.organization.app_menu_items,role.organization.report_types.states.sections.section_data_parts.data_part.data_parts,role.organization.report_types.initial_state,role.organization.users,role.organization.report_types.states.outgoing_transitions,role.organization.collections.collection_items")
            .enqueue(object: Callback<ObjectDocument<User>>{
                override fun onResponse(call: Call<ObjectDocument<User>>, response: Response<ObjectDocument<User>>) {
                    dialog.dismiss()
                    // As with the login reply, a detached fragment only closes the dialog.
                    if(!this@LoginActivityFragment.isAdded){
                        return
                    }
                    if(response.isSuccessful){
                        // The non-null assertion throws if a successful reply has no body.
                        val document = response.body()!!
                        val included = document.included
                        // The included records are saved, then the user is set, then the session
                        // is persisted, so all of them are stored before MainActivity starts.
                        DaoHelper.saveIncluded(included,true)

                        Session.getInstance().user = document.get()
                        Session.saveInstance(requireContext())

                        // The launch carries a fromLogin flag. Finishing the host activity means
                        // back does not return to the login screen.
                        val intent = Intent(requireContext(), MainActivity::class.java)
                        intent.putExtra("fromLogin", true)
                        requireContext().startActivity(intent)
                        activity?.finish()
                    }else{
                        Toasty.error(requireContext(), "Error obteniendo datos del usuario").show()
                    }
                }

                override fun onFailure(call: Call<ObjectDocument<User>>, t: Throwable) {
                    dialog.dismiss()
                    // After a network failure the toast shows only while the fragment is still
                    // attached.
                    if(this@LoginActivityFragment.isAdded){
                        Toasty.error(requireContext(), "Error de servidor").show()
                    }
                }
            })
    }
}

/**
 * The fragment's view; support library 28's Fragment has no requireView(). Throws before
 * onCreateView has returned a view.
 */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
