/*
 * Empty classes with no fields; the nested list classes are distinct empty types.
 */
package com.lannoren.appmakerstorenative.data.entity.program

class FormResult
class Participation { class ParticipationsList }
class Program { class ProgramsList }
