/*
 * Second step of password recovery: the user types the code sent by email, and verifyCode checks
 * it against the server together with the email held by the host activity. The host must implement
 * RecoverStepListener. onAttach stores it, onDetach clears it, and a correct code is handed back
 * through onCorrectCode with the returned user's id. Errors appear as toasts, and only while the
 * fragment is still added.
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
import com.renvinix.echeckit.models.User
import com.renvinix.echeckit.network.RestAdapter

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragmento que permite ingresar el código de email
 */
class CodeFragment : Fragment() {

    private var listener: RecoverStepListener? = null

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = if (context is RecoverStepListener) context else null
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_code, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap first clears the previous inline error. An empty code shows an error and stops
        // before any request is made.
        getView()!!.findViewById<AppCompatButton>(R.id.confirmButton).setOnClickListener({
            getView()!!.findViewById<TextInputLayout>(R.id.codeInputLayout).setError(null)
            getView()!!.findViewById<TextInputLayout>(R.id.codeInputLayout).setErrorEnabled(false)
            val code = getView()!!.findViewById<TextInputEditText>(R.id.codeEditText).text.toString()
            if (code.isEmpty()) {
                getView()!!.findViewById<TextInputLayout>(R.id.codeInputLayout).setError("Debes ingresar el código")
                return@setOnClickListener
            } else {
                // At this point the host must be a RecoverStepListener holding a non-null email,
                // because both values are forced non-null.
                val email = listener!!.email!!
                verifyCode(email, code)
            }
        })
    }

    /**
     * Método que verifica el correcto ingreso de un código de cambio de contraseña
     * @param email Email ingresado
     * @param code Código ingresado
     */
    fun verifyCode(email: String, code: String) {
        // The dialog cannot be cancelled, so it blocks input until one of the callbacks dismisses
        // it.
        val dialog = MaterialDialog.Builder(context)
                .progress(true, 0)
                .title("Verificando tu código...")
                .content(R.string.please_wait)
                .cancelable(false)
                .show()
        RestAdapter.getInstance().api.verifyRequestToken(email, code).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>) {
                dialog.dismiss()
                Log.d("CodeFragment", "in onResponse")
                if (response.isSuccessful) {
                    // The user id passed on is null when the response has no body.
                    listener?.onCorrectCode(code, response.body()?.id)
                } else {
                    // The reply can arrive after the fragment was detached, when its context and
                    // view are gone. This check skips all UI work in that case.
                    if (isAdded) {
                        // A 401 means the code was wrong, and the field is emptied for another
                        // try. Any other error status shows the server's message.
                        if (response.code() == 401) {
                            Toasty.error(context, "Código incorrecto").show()
                            getView()!!.findViewById<TextInputEditText>(R.id.codeEditText).setText("")
                        } else {
                            Toasty.error(context, response.message()).show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<User>?, t: Throwable?) {
                dialog.dismiss()
                Log.d("CodeFragment", "in onFailure")
                if (isAdded) Toasty.error(context, "Revisa tu conexión a Internet").show()
            }

        })
    }

    companion object {
        /**
         * The argument bundle is empty; the fragment takes no parameters.
         */
        fun newInstance(): CodeFragment {
            val fragment = CodeFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
