// Stand-in of the host (issue tracker): a resource listing a sequence of elements.
package jetbrains.gap.resource.components

interface SequenceGetter<T> {
    fun getAll(): Sequence<T>

    /** The resource that serves one element. */
    fun getElementResource(element: T): Any
}
