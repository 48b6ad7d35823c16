/*
 * Joins each relative path onto one fixed resource prefix, then either loads its bytes or resolves
 * its URI; the nested objects have no members.
 */
package garvelio.app.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.MissingResourceException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {

    object array

    object drawable

    object font

    object plurals

    object string

    /**
     * Suspends while reading; the path is appended to the prefix unchanged.
     */
    @ExperimentalResourceApi
    public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/garvelio.app.generated.resources/$path")

    /**
     * Uses the same prefixed path as readBytes but returns a URI string rather than contents.
     */
    @ExperimentalResourceApi
    @Throws(URISyntaxException::class, MissingResourceException::class)
    public fun getUri(path: String): String = getResourceUri("composeResources/garvelio.app.generated.resources/$path")
}
