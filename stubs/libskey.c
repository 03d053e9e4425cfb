/*
 * Stand-in for libskey.so, the S/Key library whose functions the SKey login module calls
 * through CFunc. It decides from a keys file (KEYS, set when it is built: stubs/skeykeys.txt)
 * whose lines read "<uid> <PIN> <Unix user> <current password number> <its six words>".
 * A Unix user "-" has no Unix account; a number below 1 means no passwords are left.
 * Build: gcc -shared -fPIC -DKEYS='"/path/skeykeys.txt"' -o libskey.so libskey.c
 */
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <stdlib.h>

#define FIELDS 10

/* Reads the keys file's line whose field `col` is `key` into f; 0 when there is none. */
static int find(int col, const char *key, char line[512], char *f[FIELDS])
{
    FILE *fp = fopen(KEYS, "r");
    int found = 0;

    if (fp == NULL || key == NULL)
	return 0;
    while (!found && fgets(line, 512, fp) != NULL) {
	int n = 0;
	char *save, *t;
	if (line[0] == '#')
	    continue;
	for (t = strtok_r(line, " \t\n", &save); t != NULL && n < FIELDS; t = strtok_r(NULL, " \t\n", &save))
	    f[n++] = t;
	found = (n == FIELDS && strcmp(f[col], key) == 0);
    }
    fclose(fp);
    return found;
}

/* The current password number of uid, or -1 (no more passwords), -3 (unknown uid), -4 (wrong PIN) */
int rpcheck_uuid_PIN(const char *uid, const char *pin)
{
    char line[512], *f[FIELDS];
    int number;

    if (!find(0, uid, line, f))
	return -3;
    if (pin == NULL || strcmp(f[1], pin) != 0)
	return -4;
    number = atoi(f[3]);
    return number < 1 ? -1 : number;
}

/* The Unix user id of uid, or "error" */
char *skey_get_username_str(const char *uid)
{
    static char user[64];
    char line[512], *f[FIELDS];

    if (!find(0, uid, line, f) || strcmp(f[2], "-") == 0)
	return "error";
    snprintf(user, sizeof user, "%s", f[2]);
    return user;
}

/* 0 when the six words are those of the Unix user's current password */
int sk(const char *unixuser, const char *w1, const char *w2, const char *w3,
       const char *w4, const char *w5, const char *w6)
{
    char line[512], *f[FIELDS];
    const char *w[6] = { w1, w2, w3, w4, w5, w6 };
    int i;

    if (!find(2, unixuser, line, f))
	return 1;
    for (i = 0; i < 6; i++)
	if (w[i] == NULL || strcasecmp(f[4 + i], w[i]) != 0)
	    return 1;
    return 0;
}
