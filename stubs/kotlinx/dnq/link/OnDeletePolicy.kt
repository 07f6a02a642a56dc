// Stand-in of the host (issue tracker): what deleting one end of a link does to the other.
package kotlinx.dnq.link

enum class OnDeletePolicy { CASCADE, CLEAR }
