/* Stand-in for AmneziaWG's org.amnezia.awg.crypto.KeyFormatException: a key that is not valid. */
package org.amnezia.awg.crypto

class KeyFormatException(message: String?) : Exception(message)
