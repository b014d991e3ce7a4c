/*
 * Pairs an id with a value, printed as DDR with both fields.
 */
package app.model

data class DdrItem (val id: String, val value: String){
    override fun toString(): String {
        return "DDR(id=$id, value=$value)"
    }
}
