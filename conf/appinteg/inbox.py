# JythonConsumer script of the inbox FileWatcher (conf/server.xml).
# stuffs: path of the file being consumed; counts its words into work/appinteg/jython.log.
import os

f = open(stuffs)
words = len(f.read().split())
f.close()

log = open('work/appinteg/jython.log', 'a')
log.write('%s words=%d watcher=%s\n' % (os.path.basename(stuffs), words, consumeContext.get('watcher').getName()))
log.close()
