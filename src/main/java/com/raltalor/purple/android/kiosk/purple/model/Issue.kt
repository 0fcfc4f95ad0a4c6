/*
 * Marker interfaces: every Issue is an IssueBase, and neither declares members.
 */
package com.raltalor.purple.android.kiosk.purple.model

interface IssueBase

interface Issue : IssueBase
