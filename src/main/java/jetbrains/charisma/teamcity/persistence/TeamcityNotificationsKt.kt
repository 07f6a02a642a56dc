/*
 * Adds two persisted boolean notification flags to user profiles, each stored under the property
 * name given.
 */
@file:JvmName("TeamcityNotificationsKt")

package jetbrains.charisma.teamcity.persistence

import jetbrains.youtrack.persistent.XdUserProfile

import kotlinx.dnq.xdBooleanProp

var XdUserProfile.fixInBuildNotificationsEnabled: Boolean by xdBooleanProp("tcFixInBuildNotificationsEnabled")

var XdUserProfile.isCCCNotificationsEnabled: Boolean by xdBooleanProp("tcCCCNotificationsEnabled")
