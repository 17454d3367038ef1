/*
 * Immutable record of a signed-in user's token, tenant, identity, codes, roles and password-change
 * flag.
 */
package com.tornerex.fieldops.data.auth

data class AuthSession(
    val accessToken: String,
    val tenantId: String,
    val userId: String,
    val userName: String,
    val email: String,
    val organisationCode: String,
    val userCode: String,
    val roles: List<String>,
    val mustChangePassword: Boolean
)
