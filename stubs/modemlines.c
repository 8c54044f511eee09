/*
 * Stand-in for the modem lines of the display unit's USB serial adapter (see README).
 * Preloaded into the program (LD_PRELOAD), it answers TIOCMGET and TIOCMSET itself where the
 * kernel refuses them, as it does on the pseudo-terminal of stubs/unit.py, and passes every other
 * ioctl on unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>

/* the lines last set, as TIOCMSET was given them */
static int lines = TIOCM_DTR | TIOCM_RTS | TIOCM_CTS | TIOCM_DSR | TIOCM_CD;

int ioctl(int fd, unsigned long request, ...)
{
	static int (*next)(int, unsigned long, ...);
	va_list args;
	void *arg;
	int ret;

	va_start(args, request);
	arg = va_arg(args, void *);
	va_end(args);
	if (!next)
		next = (int (*)(int, unsigned long, ...))dlsym(RTLD_NEXT, "ioctl");
	ret = next(fd, request, arg);
	if (ret == -1 && request == TIOCMGET) {
		*(int *)arg = lines;
		return 0;
	}
	if (ret == -1 && request == TIOCMSET) {
		lines = *(int *)arg;
		return 0;
	}
	return ret;
}
