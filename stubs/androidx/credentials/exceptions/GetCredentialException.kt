// Stand-in delle eccezioni di androidx.credentials, che i registri qui non servono.
package androidx.credentials.exceptions

/**
 * Here errorMessage only becomes the exception message, while the library class also exposes it as
 * a property.
 */
open class GetCredentialException(val type: String, errorMessage: CharSequence? = null) :
    Exception(errorMessage?.toString())

class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage)

class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage)
