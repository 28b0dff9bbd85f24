/*
 * First step of password recovery: the user enters an email, and requestReset asks the server to
 * send a code to it. On success the email is passed to the host activity through
 * RecoverStepListener.onEmailRequested. The listener is taken from the host in onAttach, only if
 * the host implements the interface, and is cleared in onDetach, so results arriving after
 * detaching are dropped.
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
import com.renvinix.echeckit.models.RequestEmailReset
import com.renvinix.echeckit.network.RestAdapter

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragmento que permite ingresar el email de restablecimiento de contraseña
 */
class EmailFragment : Fragment() {
    private var listener: RecoverStepListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_email, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap resets the inline error. An empty email shows an error and sends no request.
        getView()!!.findViewById<AppCompatButton>(R.id.resetButton).setOnClickListener({
            getView()!!.findViewById<TextInputLayout>(R.id.emailInputLayout).setError(null)
            getView()!!.findViewById<TextInputLayout>(R.id.emailInputLayout).isErrorEnabled = false
            val email = getView()!!.findViewById<TextInputEditText>(R.id.emailEditText).text.toString()
            if (email.isEmpty()) {
                getView()!!.findViewById<TextInputLayout>(R.id.emailInputLayout).setError("Debes ingresar tu email")
                return@setOnClickListener
            } else {
                requestReset(email)
            }
        })

    }

    /**
     * Método que solicita el envío del email con el código
     * @param email Email elegido
     */
    fun requestReset(email: String) {
        // A non-cancellable progress dialog covers the request and is dismissed in both callbacks.
        val dialog = MaterialDialog.Builder(context)
                .progress(true, 0)
                .title("Enviando email...")
                .content(R.string.please_wait)
                .cancelable(false)
                .show()
        // The endpoint returns no body, so only the HTTP status decides success.
        RestAdapter.getInstance().api.resetPassword(RequestEmailReset(email)).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                dialog.dismiss()
                Log.d("EmailFragment", "in onResponse")
                if (response.isSuccessful) {
                    // The safe call skips the step change when the fragment was detached before
                    // the reply came.
                    listener?.onEmailRequested(email)
                } else {
                    // Error statuses show the HTTP status message. The isAdded check keeps the
                    // toast from using a missing context.
                    if (isAdded) Toasty.error(context, response.message()).show()
                }
            }

            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                dialog.dismiss()
                Log.d("EmailFragment", "in onFailure")
                if (isAdded) Toasty.error(context, "Revisa tu conexión a Internet").show()
            }

        })
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement RecoverStepListener leaves the listener null, so a
        // successful request is not reported to anyone.
        listener = if (context is RecoverStepListener) context else null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        fun newInstance(): EmailFragment {
            val fragment = EmailFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
