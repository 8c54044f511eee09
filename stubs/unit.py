#!/usr/bin/env python3
"""Stand-in for the bike's display unit on its USB serial line (see README).

Opens a pseudo-terminal in raw mode, links it at the path given (default /dev/ttyUSB0), prints
that path and serves until it is stopped, then removes the link. It answers the AT commands of
data mode and, once AT+FCLASS=80 has opened the CAN tunnel, the 15-byte frames of SerialLink,
each reply at once and in one write. Its state starts as one plausible unit and the writes
change it. Run it with stubs/modemlines.so preloaded into the program (see README).
"""
import os
import pty
import signal
import struct
import sys
import tty

HEADER = bytes([0xB2, 0x02, 0x08, 0x91, 0x11])
TEXT, FLOAT, INT = 1, 2, 3

# data mode: AT+G: values, and AT+S: settings with the values they take
values = {'ManufacturerID': 'M0001', 'FirmwareVersion': 'v1.4.2', 'SerialNumber': '12345'}
settings = {'Language': 'en', 'Unit': 'm', 'MountingPos': '0'}
choices = {'Language': ('en', 'de', 'it', 'fr', 'es', 'nl'), 'Unit': ('m', 'i'), 'MountingPos': ('0', '1')}


def text(s):
	return (TEXT, s.encode().ljust(4, b'\0'))


def real(f):
	return (FLOAT, struct.pack('<f', f))


def whole(i):
	return (INT, struct.pack('<i', i))


# CAN tunnel: RPN -> (data type, four stored bytes)
rpns = {
	1: text('MCU1'), 2: real(2.21), 3: text('HWB2'), 4: whole(123), 5: whole(1234567),
	6: whole(87), 7: whole(42), 8: whole(4711), 9: whole(99887766),
	13: text('ACME'), 14: text('-CEL'), 15: text('L-01'), 16: whole(815),
	17: text('DSP-'), 18: text('SN-0'), 19: text('001-'),
	0x0a: real(2200.0), 0x0b: real(2210.0), 0x0c: whole(1), 0x0c04: whole(1), 0x0c05: whole(150),
}

OK = b'\r\nOK\r\n'
ERROR = b'\r\nERROR\r\n'
state = {'fclass': '0', 'tunnel': False, 'unlocked': False}


def command(line):
	# a modem ignores what comes before AT, such as a "+++" sent in data mode
	line = line[line.rfind('AT'):]
	if line.startswith('AT+G:') and line.endswith('?') and line[5:-1] in values:
		return values[line[5:-1]].encode() + OK
	if line.startswith('AT+S:') and line.endswith('?') and line[5:-1] in settings:
		return settings[line[5:-1]].encode() + OK
	if line.startswith('AT+S:') and '=' in line:
		name, value = line[5:].split('=', 1)
		unlocked, state['unlocked'] = state['unlocked'], False
		if unlocked and value in choices.get(name, ()):
			settings[name] = value
			return OK
		return ERROR
	if line.startswith('AT+PW='):
		# the password is neither checked nor decoded
		state['unlocked'] = True
		return OK
	if line == 'AT+CANUSBC=RESET' or line.startswith('AT+CANUSBF='):
		return OK
	if line == 'AT+FCLASS=80':
		state['fclass'], state['tunnel'] = '80', True
		return OK
	if line == 'AT+FCLASS?':
		return state['fclass'].encode() + OK
	return ERROR


def frame(data):
	if data[5:7] == b'\xcc\xcc':
		# 0x0D configures, 0x0E resets: class 0, and a "+++" then returns to data mode
		if data[7] == 0x0E:
			state['fclass'] = '0'
		return b''
	if data[5:7] != b'\xaa\xaa':
		return b''
	rpn = (data[7] << 8) | data[8]
	if rpn not in rpns:
		return b''
	if data[9] == 2:
		rpns[rpn] = (rpns[rpn][0], bytes(data[11:15]))
	kind, value = rpns[rpn]
	return HEADER + b'\xbb\xbb' + bytes([data[7], data[8], kind, 0]) + value


def serve(master):
	buf = b''
	while True:
		buf += os.read(master, 4096)
		while True:
			if state['tunnel']:
				if state['fclass'] == '0' and b'+++' in buf:
					buf = buf.split(b'+++', 1)[1]
					state['tunnel'] = False
					continue
				start = buf.find(HEADER)
				if start < 0 or len(buf) < start + 15:
					break
				reply = frame(buf[start:start + 15])
				buf = buf[start + 15:]
			else:
				if b'\r\n' not in buf:
					break
				line, buf = buf.split(b'\r\n', 1)
				reply = command(line.decode('latin-1'))
			if reply:
				os.write(master, reply)


def main():
	path = sys.argv[1] if len(sys.argv) > 1 else '/dev/ttyUSB0'
	master, slave = pty.openpty()
	tty.setraw(slave)
	if os.path.islink(path):
		os.remove(path)
	os.symlink(os.ttyname(slave), path)
	signal.signal(signal.SIGTERM, lambda signum, stack: sys.exit(0))
	print(path, flush=True)
	try:
		serve(master)
	except KeyboardInterrupt:
		pass
	finally:
		os.remove(path)


main()
