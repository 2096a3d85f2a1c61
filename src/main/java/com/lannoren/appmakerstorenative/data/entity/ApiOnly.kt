/*
 * Empty classes with no fields or members. Any JSON that Gson reads into one of them keeps no
 * data, and each nested class is a separate empty type.
 */
package com.lannoren.appmakerstorenative.data.entity

// Types only LannorenApi names.
class AppCredentials
class Captcha
class CalendarDataModel { class CalendarData; class CalendarDataList }
class EventsAllAttendsResponse
class EventsCheckGuestStatusResponse { class EventsCheckGuestStatusResponseList }
class EventsRefuseAttendResponse
class PromoCarts
class RequestAccessModel
class SearchItem { class SearchItemsList }
