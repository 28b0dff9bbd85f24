/*
 * Runs the last step of password recovery: it reads a new password and its confirmation, checks
 * them, and sends them to the change-password endpoint. The code and user id for that request come
 * from the host activity through RecoverStepListener. The listener is set in onAttach and cleared
 * in onDetach. On success the returned AccessToken goes into Session and the listener's onFinish
 * ends the flow.
 */
package com.renvinix.echeckit.login

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.R
import com.renvinix.echeckit.models.AccessToken
import com.renvinix.echeckit.models.ChangePassword
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.Session

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordFragment : Fragment() {

    /**
     * The host activity when it implements RecoverStepListener; null while detached or when the
     * host does not implement it.
     */
    private var listener: RecoverStepListener? = null

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // With a host that does not implement the interface, listener stays null and the
        // listener!! in changePassword throws on submit.
        if (context is RecoverStepListener)
            listener = context
        else
            listener = null
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_password, container, false)
    }

    companion object {

        /**
         * Sets an empty arguments bundle; nothing in this fragment reads it.
         */
        fun newInstance(): PasswordFragment {
            val fragment = PasswordFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    fun changePassword(password: String, passwordConfirmation: String) {
        // code and userId were set by the earlier steps in the host; listener!! throws if the
        // fragment is detached when this runs.
        val changePassword = ChangePassword(password, passwordConfirmation, listener!!.code)

        // Not cancelable, so a second submit cannot start while the request runs; both callbacks
        // close it.
        val dialog = MaterialDialog.Builder(requireContext())
                .progress(true, 0)
                .title("Cambiando tu clave...")
                .content(R.string.please_wait)
                .cancelable(false)
                .show()

        RestAdapter.getInstance().api.changePassword(listener!!.userId, changePassword)
                .enqueue(object : Callback<AccessToken> {
                    override fun onResponse(
                            call: Call<AccessToken>,
                            response: Response<AccessToken>
                    ) {
                        // Closed before any other check, since closing it works even when the
                        // fragment is detached.
                        dialog.dismiss()
                        Log.d("PasswordFragment", "in onResponse")
                        if (response.isSuccessful) {
                            // The token is stored before onFinish so the login screen can reuse
                            // it. Because of the safe call, a detached fragment still stores the
                            // token but does not end the flow.
                            Session.getInstance().accessToken = response.body()
                            listener?.onFinish(changePassword)
                        } else {
                            if (isAdded)
                                // Shows the HTTP reason phrase from the response rather than a
                                // fixed text.
                                Toasty.error(requireContext(), response.message()).show()
                        }
                    }

                    override fun onFailure(call: Call<AccessToken>, t: Throwable) {
                        dialog.dismiss()
                        Log.d("PasswordFragment", "in onFailure")
                        if (isAdded)
                            Toasty.error(requireContext(), "Revisa tu conexión a Internet").show()
                    }
                })
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.resetPasswordButton).setOnClickListener {
            // Errors from the previous press are cleared first, so only problems found in this
            // pass are shown.
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error = null
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).isErrorEnabled =
                    false
            requireView().findViewById<TextInputLayout>(R.id.passwordConfirmationInputLayout).error =
                    null
            requireView().findViewById<TextInputLayout>(R.id.passwordConfirmationInputLayout).isErrorEnabled =
                    false
            var cancel = false

            var password = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString()

            if (password.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error =
                        "Debes ingresar una clave"
                cancel = true
            }

            var passwordConfirmation = requireView().findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).text.toString()

            if (passwordConfirmation.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.passwordConfirmationInputLayout).error =
                        "Debes confirmar tu clave"
                cancel = true
            }

            // This check runs even when the password is empty, and its message replaces the
            // empty-field one. A 3-character "abc" also gets this error and sends nothing.
            if (password.length < 8) {
                requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error =
                        "El largo mínimo de la clave es de 8 caracteres"
                cancel = true
            }

            if (!cancel) {
                // Matching is checked only after every field check passes. A mismatch such as
                // "abcdefgh" against "abcdefgi" clears both fields so the user retypes both.
                if (password != passwordConfirmation) {
                    requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error =
                            "Clave y confirmación no son iguales"
                    requireView().findViewById<TextInputLayout>(R.id.passwordConfirmationInputLayout).error =
                            "Clave y confirmación no son iguales"
                    requireView().findViewById<TextInputEditText>(R.id.passwordEditText).setText("")
                    requireView().findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).setText(
                            ""
                    )
                } else {
                    changePassword(password, passwordConfirmation)
                }
            }
        }
    }
}
