/*
 * Declares an empty interface with no members.
 */
package y4

interface c_2
