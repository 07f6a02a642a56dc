// Stand-in of the host (issue tracker): a bad request, told by a message key of the localizer.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

class LocalizedBadRequestException(val key: String, vararg val args: Any?) : BadRequestException(key) {
    override val message: String
        get() = runCatching { (ServiceLocator.getBean("localizer") as Localizer).localizedMsg(key, *args) }.getOrDefault(key)
                .let { if (it == key && args.isNotEmpty()) "$key: ${args.joinToString()}" else it }
}

/** Throws unless the entity provides a non-null value of the property. */
fun <E : Entity, V> require(entity: E, property: KProperty1<E, V>) {
    if (!(entity provides property) || property.get(entity) == null) throw LocalizedBadRequestException("Field_{0}_is_required", property.name)
}
