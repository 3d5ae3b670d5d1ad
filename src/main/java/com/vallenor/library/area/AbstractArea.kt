/*
 * Area types serve only as a type parameter that tags fragments; they carry no state.
 */
package com.vallenor.library.area

/**
 * A part of the app that a fragment belongs to.
 */
abstract class AbstractArea

class GroupsChatsArea : AbstractArea()
